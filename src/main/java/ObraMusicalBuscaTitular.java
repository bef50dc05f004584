/*
 * Shows a search window over tbltitulares, with each titular's principal pseudonym joined in, and
 * passes the chosen titular to a callback supplied by the caller. The constructor loads connection
 * settings over HTTP, builds the widgets and layout, and then runs a first search. The two radio
 * buttons decide which column pesquisar filters when a term is typed. selecionar turns the
 * selected row into an id and a display name, formatted as the name followed by the pseudonym in
 * parentheses, before calling back and closing. Fechar closes the window without a callback.
 */
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Each instance downloads its own database settings when it is built; no state is shared between
 * instances.
 */
public class ObraMusicalBuscaTitular extends JInternalFrame {

    /**
     * Address of the properties file read by carregarConfiguracoes; its db.* keys supply the
     * connection settings.
     */
    private static final String URL_CONFIG = "http://config.example/includes/parametros.php";
    /**
     * The characters of this constant, encoded with the platform default charset, become the AES
     * key bytes in decrypt.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    /**
     * These stay null when the settings download fails, and pesquisar checks for that before each
     * query.
     */
    private String dbUrl, dbUser, dbPass;
    
    private JTextField txtBusca;
    private JRadioButton rdoNome, rdoPseudonimo;
    private ButtonGroup bgFiltro;
    private JTable tabela;
    private DefaultTableModel modelo;
    private JButton btnPesquisar, btnSelecionar, btnFechar;

    // Callback: Retorna [ID, NomeFormatado]
    private Consumer<Object[]> onTitularSelecionado;

    /**
     * The callback may be null, in which case selecting a row only closes the window.
     */
    public ObraMusicalBuscaTitular(Consumer<Object[]> callback) {
        // The flags make the frame closable and iconifiable but neither resizable nor maximizable,
        // so the 750 by 450 size stays fixed.
        super("Buscar Titular", false, true, false, true);
        this.onTitularSelecionado = callback;
        
        setSize(750, 450);
        setFrameIcon(getIcone16("/icones/interface/Buscar.png"));
        
        // This must run before the pesquisar call below, otherwise the null check there rejects
        // the first search.
        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();
        
        // Pesquisa inicial
        pesquisar();
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        txtBusca.addActionListener(e -> pesquisar());

        // Nome starts selected, so a term typed before any radio is touched filters by full name.
        rdoNome = new JRadioButton("Nome", true);
        rdoPseudonimo = new JRadioButton("Pseudônimo");
        // The group keeps exactly one of the two radios selected, so pesquisar only has to test
        // rdoNome.
        bgFiltro = new ButtonGroup();
        bgFiltro.add(rdoNome);
        bgFiltro.add(rdoPseudonimo);

        btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.setIcon(getIcone16("/icones/interface/Buscar.png"));
        btnPesquisar.addActionListener(e -> pesquisar());

        btnSelecionar = new JButton("Selecionar");
        btnSelecionar.setIcon(getIcone16("/icones/interface/Confirmar.png"));
        btnSelecionar.addActionListener(e -> selecionar());

        btnFechar = new JButton("Fechar");
        btnFechar.setIcon(getIcone16("/icones/interface/Sair.png"));
        // Closing this way skips the callback, so the caller receives nothing.
        btnFechar.addActionListener(e -> dispose());

        // Modelo da Tabela
        String[] colunas = {"ID", "Nome Completo", "Pseudônimo", "CPF/CNPJ", "Tipo"};
        // Cells are read-only, so a double click never opens a cell editor.
        modelo = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int row, int col) { return false; }
        };
        
        tabela = new JTable(modelo);
        tabela.setRowHeight(22); // Altura das linhas
        // Single selection means selecionar only ever sees one row.
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabela.getTableHeader().setReorderingAllowed(false);
        
        // Ajuste de Colunas
        tabela.getColumnModel().getColumn(0).setMinWidth(0);
        tabela.getColumnModel().getColumn(0).setMaxWidth(0);
        tabela.getColumnModel().getColumn(0).setWidth(0); // Esconde ID
        
        tabela.getColumnModel().getColumn(1).setPreferredWidth(250); // Nome
        tabela.getColumnModel().getColumn(2).setPreferredWidth(150); // Pseudônimo
        tabela.getColumnModel().getColumn(3).setPreferredWidth(100); // CPF
        tabela.getColumnModel().getColumn(4).setPreferredWidth(50);  // Tipo

        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click selects; a single click just highlights the row.
                if (e.getClickCount() == 2) selecionar();
            }
        });
    }

    private void montarLayout() {
        // One column and three rows: the filter panel, the table, which takes the spare height,
        // and the button bar.
        JPanel main = new JPanel(new MigLayout("fill, insets 5", "[grow]", "[][grow][]"));
        
        // Painel de Filtros
        JPanel pnlFiltro = new JPanel(new MigLayout("insets 5", "[][][grow][100!]", "[]"));
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Filtro", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP));
        
        pnlFiltro.add(rdoNome);
        pnlFiltro.add(rdoPseudonimo);
        pnlFiltro.add(txtBusca, "growx");
        pnlFiltro.add(btnPesquisar, "growx");
        
        main.add(pnlFiltro, "growx, wrap");
        main.add(new JScrollPane(tabela), "grow, wrap");
        
        // The buttons are aligned right, with Fechar to the left of Selecionar.
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBotoes.add(btnFechar);
        pnlBotoes.add(btnSelecionar);
        
        main.add(pnlBotoes, "growx");
        
        setContentPane(main);
    }

    private void pesquisar() {
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "As configurações de banco de dados não foram carregadas corretamente.", "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Rows from the previous search are dropped before the new results are added.
        modelo.setRowCount(0);
        String termo = txtBusca.getText().trim();
        
        StringBuilder sql = new StringBuilder();
        // Faz JOIN com o pseudônimo principal, se houver
        sql.append("SELECT t.id_titular, t.nome_completo, t.cpf_cnpj, t.tipo_pessoa, p.nome_pseudonimo ");
        sql.append("FROM tbltitulares t ");
        // The LEFT JOIN keeps titulares that have no principal pseudonym, giving them a null
        // nome_pseudonimo. A titular with several rows marked principal appears once for each such
        // row.
        sql.append("LEFT JOIN tbltitulares_pseudonimos p ON t.id_titular = p.id_titular AND p.is_principal = 1 ");
        // The always-true condition lets the optional filter below begin with AND.
        sql.append("WHERE 1=1 ");

        // Filtro de Busca
        if (!termo.isEmpty()) {
            if (rdoNome.isSelected()) {
                sql.append("AND t.nome_completo LIKE ? ");
            } else {
                // Only the principal pseudonym is searched, because the join brings in no other.
                // Titulares without one never match, since a null pseudonym fails LIKE.
                sql.append("AND p.nome_pseudonimo LIKE ? ");
            }
        }
        
        sql.append("ORDER BY t.nome_completo LIMIT 50");

        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            // The single placeholder exists only when a term was given, so this test has to mirror
            // the one that built the SQL, otherwise setString(1) targets a parameter that does not
            // exist.
            if (!termo.isEmpty()) {
                ps.setString(1, "%" + termo + "%");
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String nome = rs.getString("nome_completo");
                    String pseudo = rs.getString("nome_pseudonimo");
                    // A null becomes an empty string so the column shows blank and selecionar's
                    // emptiness check treats it as no pseudonym.
                    if (pseudo == null) pseudo = "";
                    
                    modelo.addRow(new Object[]{
                        rs.getInt("id_titular"),
                        nome,
                        pseudo,
                        rs.getString("cpf_cnpj"),
                        "Física".equalsIgnoreCase(rs.getString("tipo_pessoa")) ? "PF" : "PJ"
                    });
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unreachable host or a query error, is reported in a dialog
            // and leaves the table empty.
            JOptionPane.showMessageDialog(this, "Erro na busca: " + e.getMessage(), "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void selecionar() {
        int row = tabela.getSelectedRow();
        // A value of -1 means no row is selected. Otherwise the view index equals the model index
        // because the table has no row sorter.
        if (row == -1) return;

        Object id = modelo.getValueAt(row, 0);
        // The casts hold because pesquisar stores only Strings, or null from the database, in
        // these two columns.
        String nome = (String) modelo.getValueAt(row, 1);
        String pseudo = (String) modelo.getValueAt(row, 2);

        // Nome para exibição: nome, seguido do pseudônimo entre parênteses, se houver
        String nomeExibicao = nome;
        // Nome "Maria Lima" with pseudonym "Mia" gives "Maria Lima (Mia)", while an empty or blank
        // pseudonym leaves just "Maria Lima".
        if (pseudo != null && !pseudo.trim().isEmpty()) {
            nomeExibicao += " (" + pseudo + ")";
        }

        if (onTitularSelecionado != null) {
            // Retorna Array [id, nome_exibicao]
            onTitularSelecionado.accept(new Object[]{id, nomeExibicao});
        }
        // The window closes after every selection, whether or not a callback was given.
        dispose();
    }

    private ImageIcon getIcone16(String path) {
        try {
            URL url = getClass().getResource(path);
            // Returns null when the resource is missing or loading throws, so callers get no icon
            // rather than an exception.
            if (url == null) return null;
            Image img = new ImageIcon(url).getImage();
            return new ImageIcon(img.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return null;
        }
    }

    private void carregarConfiguracoes() {
        Properties props = new Properties();
        // Any failure leaves the connection fields null, which later blocks searches.
        try (InputStream input = new URL(URL_CONFIG).openStream()) {
            props.load(input);
            this.dbUser = props.getProperty("db.user");
            // A missing db.pass key defaults to an empty string before it is passed to decrypt.
            this.dbPass = decrypt(props.getProperty("db.pass", ""));

            String host = props.getProperty("db.host");
            String port = props.getProperty("db.port");
            String name = props.getProperty("db.name");
            // A missing host, port or name key is concatenated as the text null, so dbUrl is still
            // non-null and the error only appears when a search connects.
            this.dbUrl = "jdbc:mysql://" + host + ":" + port + "/" + name;
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Erro ao baixar configurações do servidor:\n" + e.getMessage(), "Falha de Conexão", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Decodes Base64, then decrypts with AES in ECB mode with PKCS5 padding, and builds the String
     * with the platform default charset. On any exception the input is returned unchanged and used
     * as the password as it stands.
     */
    private String decrypt(String valorCifrado) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return new String(c.doFinal(Base64.getDecoder().decode(valorCifrado)));
        } catch (Exception e) { return valorCifrado; }
    }
}

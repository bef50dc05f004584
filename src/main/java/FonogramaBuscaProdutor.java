/*
 * Lets the user search producer records and returns the chosen one's id and full name to a
 * callback supplied by the caller. All work runs on the calling thread. The constructor first
 * switches the application look and feel and builds the components. It then reads connection
 * properties from an HTTP URL, decrypts the password, lays out the frame, wires the events and
 * runs an initial empty search. Each search opens a fresh JDBC connection through getConexao and
 * refills the read-only table model. If the properties fail to load, the search controls are
 * disabled and any search reports a database error dialog.
 */
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class FonogramaBuscaProdutor extends JInternalFrame {

    private JTextField txtPesquisa;
    private JTable tabela;
    private DefaultTableModel modeloTabela;
    private JButton btnBuscar, btnSelecionar, btnFechar;

    // Configurações de Conexão
    private static final String URL_CONFIG = "http://servidor.example/sistema/includes/parametros.php";
    /**
     * Its bytes are used directly as the AES key in decrypt, so their encoded length must be 16,
     * 24 or 32 bytes.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    /**
     * Filled by carregarConfiguracoes. dbUrl stays null if loading throws before it is assigned,
     * and getConexao then refuses to connect.
     */
    private String dbUrl, dbUser, dbPass;

    /**
     * Receives {id, full name} from selecionarRegistro; when null, selecting a row only closes the
     * frame.
     */
    private final Consumer<Object[]> onProdutorSelecionado;

    public FonogramaBuscaProdutor(Consumer<Object[]> onProdutorSelecionado) {
        // The flags make the frame closable and iconifiable but neither resizable nor maximizable.
        super("Busca de Produtor Fonográfico", false, true, false, true);
        this.onProdutorSelecionado = onProdutorSelecionado;

        // Runs before any component is built, because a look-and-feel change applies to components
        // created afterwards.
        aplicarTemaWindows();
        setSize(700, 450);
        try {
            // Any exception while loading the icon is ignored, and the frame keeps its default
            // icon.
            setFrameIcon(new ImageIcon(getClass().getResource("/icones/interface/Buscar.png")));
        } catch (Exception e) {
        }

        inicializarComponentes();
        // Must follow inicializarComponentes, because its failure path disables btnBuscar and
        // txtPesquisa, which must already exist.
        carregarConfiguracoes();
        construirLayout();
        configurarEventos();

        // Carrega lista inicial
        buscarProdutores("");
    }

    // --- Gestão de Conexão (Via Web) ---
    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try {
            URL url = new URL(URL_CONFIG);
            try (InputStream is = url.openStream()) {
                props.load(is);
            }

            dbUser = props.getProperty("db.user");
            // An absent db.pass becomes an empty string, which decrypt returns as an empty
            // password either way.
            dbPass = decrypt(props.getProperty("db.pass", ""));

            // Constrói a URL JDBC
            String host = props.getProperty("db.host");
            String port = props.getProperty("db.port");
            String dbName = props.getProperty("db.name");

            dbUrl = "jdbc:mysql://" + host + ":" + port + "/" + dbName;

        } catch (Exception e) {
            // Mostra o erro, mas não fecha o programa.
            JOptionPane.showMessageDialog(this,
                    "Erro ao carregar configurações da web: " + e.getMessage()
                    + "\nVerifique sua conexão com a internet.",
                    "Erro de Configuração", JOptionPane.ERROR_MESSAGE);
            // O botão de busca ficará desabilitado.
            btnBuscar.setEnabled(false);
            // Only the search field and button are disabled; the table and the select and close
            // buttons stay active.
            txtPesquisa.setEnabled(false);
        }
    }

    private String decrypt(String strToDecrypt) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // The text is Base64-decoded, then AES-decrypted, and the bytes become a String in the
            // platform default charset.
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)));
        } catch (Exception e) {
            // Se a descriptografia falhar, retorna a string original
            return strToDecrypt;
        }
    }

    private Connection getConexao() throws SQLException {
        // A failed load leaves dbUrl null, so this SQLException is what buscarProdutores shows in
        // its error dialog.
        if (dbUrl == null || dbUrl.isEmpty()) {
            throw new SQLException("Configuração do banco de dados não foi carregada. Não é possível conectar.");
        }
        return DriverManager.getConnection(dbUrl, dbUser, dbPass);
    }

    private void inicializarComponentes() {
        txtPesquisa = new JTextField();

        btnBuscar = new JButton("Buscar");
        btnSelecionar = new JButton("Selecionar");
        btnFechar = new JButton("Fechar");

        // The order matches the SELECT columns in buscarProdutores; selecionarRegistro reads index
        // 0 for the id and index 2 for the name.
        String[] colunas = {"ID", "Código", "Nome Completo", "CPF/CNPJ", "Tipo", "Cód. ECAD", "Sociedade", "Situação"};

        // Cells are never editable, so a double-click reaches the mouse listener as a selection
        // instead of starting an edit.
        modeloTabela = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        tabela = new JTable(modeloTabela);
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabela.setRowHeight(22);

        // Ajustes de colunas
        esconderColuna(0); // ID oculto
        ajustarLarguraColuna(1, 80);  // Código
        ajustarLarguraColuna(2, 250); // Nome (Principal)
        ajustarLarguraColuna(3, 110); // CPF/CNPJ
        // Tipo, Cód. ECAD and Sociedade keep the default preferred width.
        ajustarLarguraColuna(7, 80);  // Situação
    }

    private void construirLayout() {
        // Every piece added below spans all columns and wraps, so the frame is three stacked rows,
        // with the table row taking the spare height.
        setLayout(new MigLayout("insets 10, fill", "[grow][]", "[][grow][]"));

        // Painel de Filtro (Topo)
        JPanel pnlFiltro = new JPanel(new MigLayout("insets 0, fillx", "[grow][100!]", "[]"));
        // In the panel's constraints, [100!] fixes the button column at 100 pixels while the text
        // field grows.
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Filtro de Pesquisa (Nome ou Código)", TitledBorder.LEFT, TitledBorder.TOP));

        pnlFiltro.add(txtPesquisa, "growx");
        pnlFiltro.add(btnBuscar, "growx");

        add(pnlFiltro, "span, growx, wrap");

        // Tabela (Centro)
        add(new JScrollPane(tabela), "span, grow, wrap");

        // Botões (Rodapé)
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBotoes.add(btnSelecionar);
        pnlBotoes.add(btnFechar);
        add(pnlBotoes, "span, growx");
    }

    private void configurarEventos() {
        // Busca ao clicar no botão
        btnBuscar.addActionListener(e -> buscarProdutores(txtPesquisa.getText().trim()));

        // Busca ao apertar ENTER no campo de texto
        txtPesquisa.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only an Enter key press searches, trimming the term just as the button path
                // does.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    buscarProdutores(txtPesquisa.getText().trim());
                }
            }
        });

        btnSelecionar.addActionListener(e -> selecionarRegistro());

        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click selects the row under the cursor before this listener runs, so
                // selecionarRegistro sees that row.
                if (e.getClickCount() == 2) {
                    selecionarRegistro();
                }
            }
        });

        btnFechar.addActionListener(e -> dispose());
    }

    // --- Lógica de Busca ---
    private void buscarProdutores(String termo) {
        // Old rows are cleared first, so a failed query leaves the table empty.
        modeloTabela.setRowCount(0);

        // Only rows flagged is_produtor = 1 whose name or code matches are returned, ordered by
        // name and capped at 100.
        String sql = "SELECT id_titular, codigo, nome_completo, cpf_cnpj, tipo_pessoa, cod_ecad, sociedade, situacao "
                + "FROM tbltitulares WHERE is_produtor = 1 "
                + "AND (nome_completo LIKE ? OR codigo LIKE ?) "
                + "ORDER BY nome_completo LIMIT 100";

        // Runs on the calling thread, which is the event thread for button and Enter searches, so
        // the window stops repainting until the query finishes.
        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {

            // Example: the term ana gives "%ana%". An empty term gives "%%", which lists up to 100
            // producers.
            ps.setString(1, "%" + termo + "%");
            ps.setString(2, "%" + termo + "%");

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    modeloTabela.addRow(new Object[]{
                        rs.getInt("id_titular"),
                        rs.getString("codigo"), // Código
                        rs.getString("nome_completo"),
                        rs.getString("cpf_cnpj"),
                        rs.getString("tipo_pessoa"),
                        rs.getString("cod_ecad"),
                        rs.getString("sociedade"),
                        rs.getString("situacao")
                    });
                }
            }
        } catch (SQLException ex) {
            // Only SQLException is caught, which includes the one getConexao throws when no
            // settings were loaded.
            JOptionPane.showMessageDialog(this, "Erro ao buscar produtores: " + ex.getMessage(), "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void selecionarRegistro() {
        // A view row index; no sorter is installed, so it matches the model row.
        int linha = tabela.getSelectedRow();
        if (linha == -1) {
            JOptionPane.showMessageDialog(this, "Selecione um produtor na lista.");
            return;
        }

        // Recupera os dados da linha selecionada
        int id = Integer.parseInt(tabela.getValueAt(linha, 0).toString());
        // The id is parsed back to an int from its text, so the callback receives {Integer id,
        // String full name}.
        String nome = tabela.getValueAt(linha, 2).toString();

        if (onProdutorSelecionado != null) {
            onProdutorSelecionado.accept(new Object[]{id, nome});
        }
        // The frame closes whether or not a callback was given.
        dispose();
    }

    // --- Métodos Utilitários ---
    private void esconderColuna(int indice) {
        // Zeroing every width and blocking resizing keep the ID column hidden, so the user cannot
        // drag it open while its value stays readable.
        TableColumn col = tabela.getColumnModel().getColumn(indice);
        col.setMinWidth(0);
        col.setMaxWidth(0);
        col.setWidth(0);
        col.setPreferredWidth(0);
        col.setResizable(false);
    }

    private void ajustarLarguraColuna(int indice, int largura) {
        // An index at or beyond the column count is silently ignored.
        if (indice < tabela.getColumnCount()) {
            tabela.getColumnModel().getColumn(indice).setPreferredWidth(largura);
        }
    }

    private void aplicarTemaWindows() {
        try {
            // Switches to the platform's system look and feel for the whole application; any
            // failure is ignored and the current look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }
}

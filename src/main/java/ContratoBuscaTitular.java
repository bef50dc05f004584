/*
 * Search window over tbltitulares that lists titulares matching a name or code fragment and passes
 * the chosen row to a callback before closing. The protected constructor is the shared base: it
 * stores the row consumer, loads database settings from an HTTP properties source, builds the
 * table and runs a first search once a URL is built. Selecting, by button or by double-click,
 * copies every model column of the selected row into an array in SELECT order, and each caller's
 * lambda picks from it what it needs.
 */
import java.awt.Image;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ContratoBuscaTitular extends JInternalFrame {

    private static final String URL_CONFIG = "http://config.example/app/includes/parametros.php";
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    /**
     * Set by carregarConfiguracoes; dbUrl is forced to null on failure, which both the constructor
     * and getConexao check.
     */
    private String dbUrl, dbUser, dbPass;

    private JTextField txtBusca;
    private JTable tabela;
    private DefaultTableModel modelo;
    private JButton btnPesquisar, btnSelecionar, btnFechar;
    /**
     * Receives the full five-column row and is set once, by the protected constructor.
     */
    private final Consumer<Object[]> onSelecionado;

    public ContratoBuscaTitular(Consumer<Object[]> callback) {
        // Retorna [nome_completo, tipo_pessoa, cpf_cnpj]
        this("Buscar Parte do Contrato", linha -> callback.accept(new Object[]{linha[2], linha[3], linha[4]}));
    }

    /** Busca de titulares das outras janelas: onLinha recebe [id_titular, codigo, nome_completo, tipo_pessoa, cpf_cnpj]. */
    protected ContratoBuscaTitular(String titulo, Consumer<Object[]> onLinha) {
        // The flags make the frame closable and iconifiable, but neither resizable nor
        // maximizable.
        super(titulo, false, true, false, true);
        this.onSelecionado = onLinha;
        setSize(700, 450);
        setFrameIcon(getIcone16("/icones/interface/Buscar.png"));

        // Settings load before any query. The first search runs only when a URL was built, so a
        // failed load shows one configuration error and no second database error.
        carregarConfiguracoes();
        inicializarComponentes();
        construirLayout();
        configurarEventos();

        if (this.dbUrl != null && !this.dbUrl.isEmpty()) {
            pesquisar();
        }
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.setIcon(getIcone16("/icones/interface/Buscar.png"));

        modelo = new DefaultTableModel(new Object[]{"ID", "Código", "Nome Completo", "Tipo", "CPF/CNPJ"}, 0) {
            @Override
            public boolean isCellEditable(int r, int c) { return false; }
        };
        tabela = new JTable(modelo);
        // Column 0 is collapsed to zero width but kept in the model, because selecionar copies it
        // into linha[0] for callers that need the id.
        tabela.getColumnModel().getColumn(0).setMinWidth(0);
        tabela.getColumnModel().getColumn(0).setMaxWidth(0);
        tabela.getColumnModel().getColumn(0).setWidth(0);

        btnSelecionar = new JButton("Selecionar");
        btnSelecionar.setIcon(getIcone16("/icones/interface/Selecionar.png"));

        btnFechar = new JButton("Fechar");
        btnFechar.setIcon(getIcone16("/icones/interface/Sair.png"));
    }

    private void construirLayout() {
        JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));

        JPanel pnlTopo = new JPanel(new MigLayout("insets 0", "[grow][]"));
        pnlTopo.add(new JLabel("Nome ou Código do Titular:"), "wrap");
        pnlTopo.add(txtBusca, "growx");
        pnlTopo.add(btnPesquisar);

        main.add(pnlTopo, "growx, wrap");
        main.add(new JScrollPane(tabela), "grow, wrap");
        main.add(btnFechar, "split 2, align right");
        main.add(btnSelecionar);

        setContentPane(main);
    }

    private void configurarEventos() {
        // Enter in the field and the button both search.
        txtBusca.addActionListener(e -> pesquisar());
        btnPesquisar.addActionListener(e -> pesquisar());
        btnSelecionar.addActionListener(e -> selecionar());
        btnFechar.addActionListener(e -> dispose());
        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click calls selecionar even when no row is selected, and selecionar
                // then shows the warning.
                if (e.getClickCount() == 2) selecionar();
            }
        });
    }

    private void pesquisar() {
        // Cleared first, so an error leaves the table empty.
        modelo.setRowCount(0);
        // An empty field gives %%, which lists titulares with a non-null name or code, up to LIMIT
        // 100; otherwise the text is matched as a fragment, so 123 becomes %123%.
        String termo = "%" + txtBusca.getText() + "%";
        String sql = "SELECT id_titular, codigo, nome_completo, tipo_pessoa, cpf_cnpj FROM tbltitulares WHERE nome_completo LIKE ? OR codigo LIKE ? ORDER BY nome_completo LIMIT 100";

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // The same pattern binds both placeholders, so one term is compared against both
            // nome_completo and codigo.
            ps.setString(1, termo);
            ps.setString(2, termo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    modelo.addRow(new Object[]{
                            rs.getInt("id_titular"),
                            rs.getString("codigo"),
                            rs.getString("nome_completo"),
                            rs.getString("tipo_pessoa"),
                            rs.getString("cpf_cnpj")
                    });
                }
            }
        } catch (SQLException e) {
            // Only SQLException is caught, which includes the one getConexao throws when no
            // settings were loaded.
            JOptionPane.showMessageDialog(this, "Erro ao pesquisar titulares: " + e.getMessage(), "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void selecionar() {
        int row = tabela.getSelectedRow();
        if (row != -1) {
            // One slot per model column, in the SELECT's order: id, codigo, nome_completo,
            // tipo_pessoa, cpf_cnpj. No row sorter is installed, so the selected view row is the
            // model row.
            Object[] linha = new Object[modelo.getColumnCount()];
            for (int i = 0; i < linha.length; i++) linha[i] = modelo.getValueAt(row, i);
            // The callback runs before dispose, while this window is still open.
            onSelecionado.accept(linha);
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, "Por favor, selecione um titular na lista.", "Aviso", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns a 16x16 scaled icon, or null on any failure.
     */
    private ImageIcon getIcone16(String path) {
        try {
            return new ImageIcon(new ImageIcon(getClass().getResource(path)).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return null;
        }
    }

    private void carregarConfiguracoes() {
        Properties props = new Properties();
        // Any failure while opening or reading the stream, such as no network, lands in the catch
        // below.
        try (InputStream is = new URL(URL_CONFIG).openStream()) {
            props.load(is);
            this.dbUser = props.getProperty("db.user");
            this.dbPass = decrypt(props.getProperty("db.pass", ""));
            this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
        } catch (Exception e) {
            // The error is reported in a dialog at once, and dbUrl is reset to null so nothing
            // tries to connect.
            JOptionPane.showMessageDialog(null, "Erro ao carregar configurações da web: " + e.getMessage() + "\nVerifique sua conexão com a internet.", "Erro Crítico de Configuração", JOptionPane.ERROR_MESSAGE);
            this.dbUrl = null;
        }
    }

    private Connection getConexao() throws SQLException {
        // Guards against a failed or skipped settings load; the SQLException is reported by the
        // handler in pesquisar.
        if (this.dbUrl == null || this.dbUrl.isEmpty()) {
            throw new SQLException("Configuração do banco de dados não foi carregada. Não é possível conectar.");
        }
        return DriverManager.getConnection(this.dbUrl, this.dbUser, this.dbPass);
    }

    /**
     * Base64-decodes, then decrypts with AES/ECB/PKCS5Padding under the fixed key, and reads the
     * result in the platform default charset.
     */
    private String decrypt(String valor) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return new String(c.doFinal(Base64.getDecoder().decode(valor)));
        } catch (Exception e) {
            return valor; // Retorna o valor original se a descriptografia falhar
        }
    }
}

/*
 * Shows a search window over the tblobras table and passes the chosen row to a callback supplied
 * by the caller. The constructor first downloads connection settings into dbUrl, dbUser and
 * dbPass, then builds the widgets and layout, then runs a first search, so the table model exists
 * before pesquisar fills it. Enter in the text field, the search button and the constructor all
 * run pesquisar. The select button and a double click on a row run selecionar, which hands [id,
 * code, title] to the callback and closes the window.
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

/**
 * Each instance downloads its own database settings when it is built; no state is shared between
 * instances.
 */
public class ObraMusicalBuscaObraComposta extends JInternalFrame {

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
    private JTable tabela;
    private DefaultTableModel modelo;
    private JButton btnPesquisar, btnSelecionar;

    // Callback: Recebe [id, codigo_obra, titulo]
    private Consumer<Object[]> onObraSelecionada;

    /**
     * The callback may be null, in which case selecting a row only closes the window.
     */
    public ObraMusicalBuscaObraComposta(Consumer<Object[]> callback) {
        // The flags make the frame resizable, closable, maximizable and iconifiable.
        super("Buscar Obra Musical", true, true, true, true);
        this.onObraSelecionada = callback;
        
        setSize(600, 400);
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

        btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.setIcon(getIcone16("/icones/interface/Buscar.png"));
        btnPesquisar.addActionListener(e -> pesquisar());

        btnSelecionar = new JButton("Selecionar");
        btnSelecionar.setIcon(getIcone16("/icones/interface/Selecionar.png"));
        btnSelecionar.addActionListener(e -> selecionar());

        // Tabela
        modelo = new DefaultTableModel(new Object[]{"ID", "Código", "Título da Obra"}, 0) {
            // Cells are read-only, so a double click never opens a cell editor.
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        tabela = new JTable(modelo);
        
        // Ajuste de colunas
        tabela.getColumnModel().getColumn(0).setMinWidth(0); // Esconde ID
        tabela.getColumnModel().getColumn(0).setMaxWidth(0);
        tabela.getColumnModel().getColumn(0).setWidth(0);
        
        tabela.getColumnModel().getColumn(1).setPreferredWidth(100);
        tabela.getColumnModel().getColumn(2).setPreferredWidth(350);

        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click selects; a single click just highlights the row.
                if (e.getClickCount() == 2) selecionar();
            }
        });
    }

    private void montarLayout() {
        // One column and three rows: the search bar, the table, which takes the spare height, and
        // the select button.
        JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));
        
        JPanel pnlBusca = new JPanel(new MigLayout("insets 0", "[grow][]"));
        pnlBusca.add(new JLabel("Título ou Código da Obra:"), "wrap");
        pnlBusca.add(txtBusca, "growx");
        pnlBusca.add(btnPesquisar, "width 100!");
        
        main.add(pnlBusca, "growx, wrap");
        main.add(new JScrollPane(tabela), "grow, wrap");
        main.add(btnSelecionar, "align right, width 120!");
        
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

        // Consulta tabela 'tblobras' por título ou código
        String sql = "SELECT id, codigo_obra, titulo FROM tblobras " +
                     "WHERE titulo LIKE ? OR codigo_obra LIKE ? " +
                     "ORDER BY titulo LIMIT 50";

        // A new connection is opened for each search, and try-with-resources closes it together
        // with the statement.
        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
             PreparedStatement ps = conn.prepareStatement(sql)) {

            // An empty term gives the pattern %%, which matches every non-null title or code, so
            // the first search lists the first 50 works ordered by title.
            ps.setString(1, "%" + termo + "%");
            ps.setString(2, "%" + termo + "%");

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    modelo.addRow(new Object[]{
                        rs.getInt("id"),
                        rs.getString("codigo_obra"),
                        rs.getString("titulo")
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
        // getSelectedRow returns a view index, which equals the model index here because the table
        // has no row sorter.
        int row = tabela.getSelectedRow();
        // A value of -1 means no row is selected, so the call does nothing.
        if (row == -1) return;

        Object id = modelo.getValueAt(row, 0);
        Object codigo = modelo.getValueAt(row, 1);
        Object titulo = modelo.getValueAt(row, 2);

        if (onObraSelecionada != null) {
            // Retorna array [id, codigo, titulo]
            onObraSelecionada.accept(new Object[]{id, codigo, titulo});
        }
        // The window closes after every selection, whether or not a callback was given.
        dispose();
    }

    private ImageIcon getIcone16(String path) {
        try {
            // Returns null when the resource is missing or loading throws, so callers get no icon
            // rather than an exception.
            URL url = getClass().getResource(path);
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
            this.dbPass = decrypt(props.getProperty("db.pass", ""));

            String host = props.getProperty("db.host");
            String port = props.getProperty("db.port");
            String name = props.getProperty("db.name");
            this.dbUrl = "jdbc:mysql://" + host + ":" + port + "/" + name;
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Erro ao baixar configurações do servidor:\n" + e.getMessage(), "Falha de Conexão", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Decodes Base64, then decrypts with AES in ECB mode with PKCS5 padding. On any exception the
     * input is returned unchanged, so a value that is not valid ciphertext is used as the password
     * as it stands.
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
